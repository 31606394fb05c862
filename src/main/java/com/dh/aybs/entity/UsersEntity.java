/*
 * Holds one user's record as mutable fields, each with a plain getter and setter, so callers fill
 * it field by field and read it back later. No method checks, converts or derives a value. Every
 * String field starts as an empty string rather than null, except secondLevelId, which starts as
 * "0". The int and long fields start at zero. A freshly built object therefore returns no null
 * until a setter is given null.
 */
package com.dh.aybs.entity;

/**
 * 用户信息表实体类
 */
public class UsersEntity {
    /**
     * Has no initializer, so it reads 0 until setIsLoginBs is called; it is the only field left to
     * the Java default.
     */
    private int isLoginBs;//是否是server端登录
    // 主键
    private long pk_Id=0;
    // 用户名
    private String userName="";
    // 用户密码
    private String userPass="";
    // 头像图片
    private String headPic="";
    // 真实姓名
    private String realName="";
    // 电话号码
    private String phoneNumber="";
    // 注册时间
    private String regTime="";
    // 最后登录时间
    private String lastLoginTime="";
    // 是否有效
    private int isValid=0;
    //应用token
    private String appToken="";
    //二级网点ID
    private String secondLevelId="0";
    //公司code
    private String companyCode="";
    //职务
    private int post = 0;
    /**
     * Kept apart from appToken: each token has its own setter, and setting one never copies it
     * into the other.
     */
    private String userToken="";

    public int getIsLoginBs() {
        return isLoginBs;
    }

    /**
     * Stores the value as given with no range check, so any int is accepted, not only 0 or 1.
     */
    public void setIsLoginBs(int isLoginBs) {
        this.isLoginBs = isLoginBs;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * A null argument is stored as is, after which getUserToken returns null instead of the
     * empty-string default.
     */
    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public int getPost() {
        return post;
    }

    public void setPost(int post) {
        this.post = post;
    }

    public String getSecondLevelId() {
        return secondLevelId;
    }
    /**
     * Overwrites the "0" default, so passing null or "" makes getSecondLevelId return that value
     * rather than "0".
     */
    public void setSecondLevelId(String secondLevelId) {
        this.secondLevelId = secondLevelId;
    }
    public String getCompanyCode() {
        return companyCode;
    }
    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }
    public String getAppToken() {
        return appToken;
    }
    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }
    public String getUserPass() {
        return userPass;
    }
    /**
     * Keeps the string exactly as passed, with no hashing, trimming or encoding here, so the form
     * of the stored password is decided by the caller.
     */
    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }
    public int getIsValid() {
        return isValid;
    }
    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }
    public long getPk_Id() {
        return pk_Id;
    }
    /**
     * The key starts at 0, so reading 0 cannot tell an unassigned key from one explicitly set to
     * 0.
     */
    public void setPk_Id(long pk_Id) {
        this.pk_Id = pk_Id;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getHeadPic() {
        return headPic;
    }
    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }
    public String getRealName() {
        return realName;
    }
    public void setRealName(String realName) {
        this.realName = realName;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public String getRegTime() {
        return regTime;
    }
    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }
    public String getLastLoginTime() {
        return lastLoginTime;
    }
    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

}
