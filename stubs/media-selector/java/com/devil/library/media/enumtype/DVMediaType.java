// Stand-in for the DVMediaSelector media kinds the camera can take.
package com.devil.library.media.enumtype;

public enum DVMediaType {
    PHOTO,
    VIDEO
}
