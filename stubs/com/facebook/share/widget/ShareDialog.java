// Stand-in for the Facebook SDK's ShareDialog: the share screen is started for a result under the
// registered request code, with the content and mode in its intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_PHOTOS = "photos";
    public static final String EXTRA_POST_ID = "post_id";

    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    private final Activity activity;
    private int requestCode = 64207;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** A link can always be shown; photos only when each has a bitmap or an image URL. */
    public boolean canShow(ShareContent content) {
        // Photos are shown here whenever each has a source; the SDK's dialog needs the Facebook
        // app installed to share photos.
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null && photo.getImageUrl() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback,
                                 int requestCode) {
        this.requestCode = requestCode;
        callbackManager.registerCallback(requestCode, callback,
                data -> new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent("com.facebook.SHARE").putExtra(EXTRA_MODE, mode.name());
        if (content instanceof ShareLinkContent) {
            intent.putExtra(EXTRA_LINK, ((ShareLinkContent) content).getContentUrl());
        } else {
            intent.putExtra(EXTRA_PHOTOS, ((SharePhotoContent) content).getPhotos().size());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
