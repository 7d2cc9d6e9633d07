// Stand-in for the TalkingData SDK's TalkingDataProfile: the player's account.
package com.tendcloud.tenddata;

public class TalkingDataProfile {
    private String name;
    private Object property1;
    private Object property2;
    private TalkingDataProfileType type;

    public static TalkingDataProfile createProfile() {
        return new TalkingDataProfile();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProperty1(Object property1) {
        this.property1 = property1;
    }

    public void setProperty2(Object property2) {
        this.property2 = property2;
    }

    public void setType(TalkingDataProfileType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Profile(" + name + ", " + property1 + ", " + property2 + ", " + type + ")";
    }
}
