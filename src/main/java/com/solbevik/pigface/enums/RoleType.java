package com.solbevik.pigface.enums;

/**
 * 用户角色. Compared by name() with the role stored at login.
 */
public enum RoleType {
    PEASANT,
    STAFF
}
