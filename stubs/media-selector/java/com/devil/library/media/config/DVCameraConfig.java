// Stand-in for the DVMediaSelector camera settings, built with the calls the app makes.
package com.devil.library.media.config;

import com.devil.library.media.enumtype.DVMediaType;

/**
 * Only the media type changes what the stand-in camera returns; crop, durations and flash are
 * accepted as a real camera screen's options and not used.
 */
public class DVCameraConfig {
    public final DVMediaType mediaType;

    private DVCameraConfig(Builder builder) {
        mediaType = builder.mMediaType;
    }

    public static class Builder {
        private DVMediaType mMediaType = DVMediaType.PHOTO;

        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public Builder cropSize(int aspectX, int aspectY, int outputX, int outputY) {
            return this;
        }

        public Builder mediaType(DVMediaType mediaType) {
            mMediaType = mediaType;
            return this;
        }

        public Builder minDuration(int seconds) {
            return this;
        }

        public Builder maxDuration(int seconds) {
            return this;
        }

        public Builder flashLightEnable(boolean enable) {
            return this;
        }

        public DVCameraConfig build() {
            return new DVCameraConfig(this);
        }
    }
}
