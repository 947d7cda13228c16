/*
 * Gathers the server base address and the relative endpoint paths used for requests, with getHost
 * choosing the base address at run time. Each path begins with a slash and the base address has
 * none at its end, so joining the result of getHost with a path gives exactly one separator.
 */
package com.solbevik.pigface.net;

public class NetConstants {

        public static final String HOST             = "https://api.example/api/app"; //生产服务器

    /**
     * Unlike the paths, these two names are not final, so any code can reassign them and every
     * later reader sees the new value.
     */
    public static String PARAM_TIMESTMP   = "timestmp";
    public static String PARAM_SERVICES   = "services";
    /**
     * Paths under this prefix cover recognition, registration and counting from an image.
     */
    public static final String RECOGNIZE_API    = "/pigfaceAlgorithm/recognize";
    public static final String REGISTER_API     = "/pigfaceAlgorithm/register";
    public static final String COUNT_API        = "/pigfaceAlgorithm/countByImg";
    public static final String LOGIN_API        = "/user/loginByAccount";
    public static final String ADD_STAFF        = "/user/addStaff";
    public static final String ADD_PEASANT      = "/user/addPeasant";
    public static final String ADD_PEASANT_BY_VERIFY_CODE      = "/user/addPeasantByVerifyCode";
    public static final String GET_PICTURE_BY_ID = "/pictures/getById";
    public static final String GET_PICTURE_BY_REMARK = "/pictures/getByRemark";
    public static final String ADD_INSURE       = "/insurance/add";
    public static final String UPDATE_INSURE    = "/insurance/update";
    public static final String PAGE_INSURE      = "/insurance/page";
    /**
     * The three peasant-scoped insurance pages differ only in path: all, valid and not valid.
     */
    public static final String PAGE_INSURE_BY_PEASANT_ID  = "/insurance/pageByPeasantId";
    public static final String PAGE_VALID_INSURE  = "/insurance/pageValidByPeasantId";
    public static final String PAGE_NONE_VALID_INSURE  = "/insurance/pageNoneValidByPeasantId";
    public static final String GET_INSURANCE_BY_ID = "/insurance/getById";
    public static final String PAGE_CLAIMS_BY_PEASANT_ID  = "/claims/pageByPeasantId";
    public static final String PAGE_PEASANT     = "/user/pagePeasant";
    public static final String PAGE_CLAIMS      = "/claims/page";
    public static final String GET_CLAIMS_BY_ID = "/claims/getById";
    public static final String ADD_CLAIMS       = "/claims/add";
    public static final String UPDATE_CLAIMS    = "/claims/update";
    //获取验证码
    public static final String GET_VERIFY_CODE_BY_REGISTER    = "/user/getVerifyCodeByRegister";
    //根据位置获取地址
    public static final String GET_ADDRESS_BY_LOCATION = "/pictures/getAddressByLocation";


    /**
     * Returns the server set by the JVM system property "pigface.host", or HOST when it is unset.
     */
    public static String getHost() {
        // The property is read on every call, so setting it later still takes effect for the next
        // request built from getHost.
        return System.getProperty("pigface.host", HOST);
    }

}
