// Stand-in for the TalkingData SDK's TalkingDataProfileType.
package com.tendcloud.tenddata;

public enum TalkingDataProfileType {
    ANONYMOUS, TYPE1, TYPE2, TYPE3, TYPE4, TYPE5
}
