/*
 * Holds a user's account, organisation, jurisdiction, contact, device and location properties as
 * plain mutable fields, and offers two ways of copying an instance. Java serialization covers
 * every instance field, while the Parcelable path moves only the strings that writeToParcel writes
 * and the private Parcel constructor reads back, in one fixed order. Fields outside that list,
 * such as Address, the coordinates, the created/updated fields and the IsAlive, isOnline and
 * isSelect flags, come back as null or false from an unparcelled copy. A new field that must
 * survive parcelling has to be added to both methods at the same position.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The two interfaces work independently: Serializable uses default serialization of all instance
 * fields, while Parcelable uses the hand-written CREATOR, Parcel constructor and writeToParcel.
 */
public class UserInfo implements Parcelable, Serializable {

    /**
     * IsAlive is exposed through isAlive and setAlive, so its bean property name is alive; it is
     * not parcelled.
     */
    private boolean IsAlive;
    /**
     * OrgTypeCode is declared before the other strings but is parcelled near the end, after
     * ResponsibilityAreaPolice; declaration order has no effect on parcel order.
     */
    private String OrgTypeCode;
    /**
     * The seven Jurisdiction fields are parcelled as one consecutive block, right after SipPwd.
     */
    private String JurisdictionOrgName;
    private String JurisdictionCode;
    private String JurisdictionOrgId;
    private String JurisdictionResponsible;
    private String JurisdictionResponsiblePhone;
    private String JurisdictionContacts;
    private String JurisdictionContactInformation;
    /**
     * Responsible through ResponsibilityAreaPolice follow the Jurisdiction block in the Parcel, in
     * the same order as they are declared here.
     */
    private String Responsible;
    private String ResponsiblePhone;
    private String Contacts;
    private String ContactInformation;
    private String PhotoTranUsers;
    private String UserDeviceId;
    private String DeviceUID;
    private String NetworkUID;
    private String Phone;
    private String AreaCCode;
    private String Area;
    private String AreaTree;
    private String Field1;
    private String Field5;
    private String ResponsibilityAreaPolice;
    /**
     * GWId and GWName are the last two values in the Parcel, after OrgTypeCode.
     */
    private String GWId;
    private String GWName;

    public boolean isAlive() {
        return IsAlive;
    }

    public void setAlive(boolean alive) {
        IsAlive = alive;
    }

    public String getOrgTypeCode() {
        return OrgTypeCode;
    }

    public void setOrgTypeCode(String orgTypeCode) {
        OrgTypeCode = orgTypeCode;
    }

    public String getJurisdictionOrgName() {
        return JurisdictionOrgName;
    }

    public void setJurisdictionOrgName(String jurisdictionOrgName) {
        JurisdictionOrgName = jurisdictionOrgName;
    }

    public String getJurisdictionCode() {
        return JurisdictionCode;
    }

    public void setJurisdictionCode(String jurisdictionCode) {
        JurisdictionCode = jurisdictionCode;
    }

    public String getJurisdictionOrgId() {
        return JurisdictionOrgId;
    }

    public void setJurisdictionOrgId(String jurisdictionOrgId) {
        JurisdictionOrgId = jurisdictionOrgId;
    }

    public String getJurisdictionResponsible() {
        return JurisdictionResponsible;
    }

    public void setJurisdictionResponsible(String jurisdictionResponsible) {
        JurisdictionResponsible = jurisdictionResponsible;
    }

    public String getJurisdictionResponsiblePhone() {
        return JurisdictionResponsiblePhone;
    }

    public void setJurisdictionResponsiblePhone(String jurisdictionResponsiblePhone) {
        JurisdictionResponsiblePhone = jurisdictionResponsiblePhone;
    }

    public String getJurisdictionContacts() {
        return JurisdictionContacts;
    }

    public void setJurisdictionContacts(String jurisdictionContacts) {
        JurisdictionContacts = jurisdictionContacts;
    }

    public String getJurisdictionContactInformation() {
        return JurisdictionContactInformation;
    }

    public void setJurisdictionContactInformation(String jurisdictionContactInformation) {
        JurisdictionContactInformation = jurisdictionContactInformation;
    }

    public String getResponsible() {
        return Responsible;
    }

    public void setResponsible(String responsible) {
        Responsible = responsible;
    }

    public String getResponsiblePhone() {
        return ResponsiblePhone;
    }

    public void setResponsiblePhone(String responsiblePhone) {
        ResponsiblePhone = responsiblePhone;
    }

    public String getContacts() {
        return Contacts;
    }

    public void setContacts(String contacts) {
        Contacts = contacts;
    }

    public String getContactInformation() {
        return ContactInformation;
    }

    public void setContactInformation(String contactInformation) {
        ContactInformation = contactInformation;
    }

    public String getPhotoTranUsers() {
        return PhotoTranUsers;
    }

    public void setPhotoTranUsers(String photoTranUsers) {
        PhotoTranUsers = photoTranUsers;
    }

    public String getUserDeviceId() {
        return UserDeviceId;
    }

    public void setUserDeviceId(String userDeviceId) {
        UserDeviceId = userDeviceId;
    }

    public String getDeviceUID() {
        return DeviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        DeviceUID = deviceUID;
    }

    public String getNetworkUID() {
        return NetworkUID;
    }

    public void setNetworkUID(String networkUID) {
        NetworkUID = networkUID;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getAreaCCode() {
        return AreaCCode;
    }

    public void setAreaCCode(String areaCCode) {
        AreaCCode = areaCCode;
    }

    public String getArea() {
        return Area;
    }

    public void setArea(String area) {
        Area = area;
    }

    public String getAreaTree() {
        return AreaTree;
    }

    public void setAreaTree(String areaTree) {
        AreaTree = areaTree;
    }

    public String getField1() {
        return Field1;
    }

    public void setField1(String field1) {
        Field1 = field1;
    }

    public String getField5() {
        return Field5;
    }

    public void setField5(String field5) {
        Field5 = field5;
    }

    public String getResponsibilityAreaPolice() {
        return ResponsibilityAreaPolice;
    }

    public void setResponsibilityAreaPolice(String responsibilityAreaPolice) {
        ResponsibilityAreaPolice = responsibilityAreaPolice;
    }


    /**
     * The platform looks up this public static CREATOR to rebuild instances: createFromParcel
     * delegates to the private Parcel constructor, and newArray only allocates an array whose
     * slots are null.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Reads values back strictly in the order writeToParcel wrote them, because a Parcel stores no
     * field names; swapping two reads here without the matching swap there puts each value into
     * the wrong field. Fields not read here keep their defaults.
     */
    private UserInfo(Parcel in) {
        // Position 1 of 43, paired with the first writeString call in writeToParcel.
        UserId = in.readString();
        UserName = in.readString();
        DisplayName = in.readString();
        AccountType = in.readString();
        Permission = in.readString();
        us = in.readString();
        rs = in.readString();
        RoleName = in.readString();
        OrgName = in.readString();
        OrgCode = in.readString();
        DataOrgTree = in.readString();
        OrgTree = in.readString();
        uid = in.readString();
        Title = in.readString();
        urls = in.readString();
        token = in.readString();
        PhoneNumber = in.readString();
        // SipPwd comes 18th here, even though its field is declared last.
        SipPwd = in.readString();
        // The Jurisdiction block starts here and runs for seven reads, positions 19 to 25.
        JurisdictionOrgName = in.readString();
        JurisdictionCode = in.readString();
        JurisdictionOrgId = in.readString();
        JurisdictionResponsible = in.readString();
        JurisdictionResponsiblePhone = in.readString();
        JurisdictionContacts = in.readString();
        JurisdictionContactInformation = in.readString();
        Responsible = in.readString();
        ResponsiblePhone = in.readString();
        Contacts = in.readString();
        ContactInformation = in.readString();
        PhotoTranUsers = in.readString();
        UserDeviceId = in.readString();
        DeviceUID = in.readString();
        NetworkUID = in.readString();
        Phone = in.readString();
        AreaCCode = in.readString();
        Area = in.readString();
        AreaTree = in.readString();
        Field1 = in.readString();
        Field5 = in.readString();
        ResponsibilityAreaPolice = in.readString();
        // OrgTypeCode is read out of declaration order, after ResponsibilityAreaPolice, to match
        // where it was written.
        OrgTypeCode = in.readString();
        GWId = in.readString();
        // Last value, paired with the final writeString call.
        GWName = in.readString();
    }

    /**
     * Leaves every field at its default: null for strings and false for the three booleans.
     */
    public UserInfo() {


    }

    /**
     * Sets only these five fields, and the rest stay null or false as with the no-argument
     * constructor; all five are among the parcelled fields.
     */
    public UserInfo(String userId, String userName, String displayName, String accountType, String phoneNumber) {
        UserId = userId;
        UserName = userName;
        DisplayName = displayName;
        AccountType = accountType;
        PhoneNumber = phoneNumber;
    }

    public String getSipPwd() {
        return SipPwd;
    }

    public void setSipPwd(String sipPwd) {
        SipPwd = sipPwd;
    }

    /**
     * isOnline is declared among the methods and is not parcelled, so an unparcelled copy always
     * reports false.
     */
    private boolean isOnline = false;

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    /**
     * AlarmPhone and the accessors below it, down to getDataOrgCode, use fields declared further
     * down, and none of those fields is written to the Parcel.
     */
    public String getAlarmPhone() {
        return AlarmPhone;
    }

    public void setAlarmPhone(String alarmPhone) {
        AlarmPhone = alarmPhone;
    }

    public String getAlarmUser() {
        return AlarmUser;
    }

    public void setAlarmUser(String alarmUser) {
        AlarmUser = alarmUser;
    }

    public String getRefId() {
        return RefId;
    }

    public void setRefId(String refId) {
        RefId = refId;
    }

    public String getRoleId() {
        return RoleId;
    }

    public void setRoleId(String roleId) {
        RoleId = roleId;
    }

    public String getOrgId() {
        return OrgId;
    }

    public void setOrgId(String orgId) {
        OrgId = orgId;
    }

    public String getDataOrgId() {
        return DataOrgId;
    }

    public void setDataOrgId(String dataOrgId) {
        DataOrgId = dataOrgId;
    }

    public String getBirthDate() {
        return BirthDate;
    }

    public void setBirthDate(String birthDate) {
        BirthDate = birthDate;
    }

    public String getTitleCode() {
        return TitleCode;
    }

    public void setTitleCode(String titleCode) {
        TitleCode = titleCode;
    }

    public String getUserSequence() {
        return UserSequence;
    }

    public void setUserSequence(String userSequence) {
        UserSequence = userSequence;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public String getGBID() {
        return GBID;
    }

    /**
     * The parameter has the same name as the field, so this. is needed for the assignment to reach
     * the field.
     */
    public void setGBID(String GBID) {
        this.GBID = GBID;
    }

    /**
     * Address and the coordinate pairs below are plain strings, with no parsing or conversion
     * between Gis_X/Gis_Y and BaiduLng/BaiduLat; they survive serialization but not parcelling.
     */
    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getGis_X() {
        return Gis_X;
    }

    public void setGis_X(String gis_X) {
        Gis_X = gis_X;
    }

    public String getGis_Y() {
        return Gis_Y;
    }

    public void setGis_Y(String gis_Y) {
        Gis_Y = gis_Y;
    }

    public String getBaiduLng() {
        return BaiduLng;
    }

    public void setBaiduLng(String baiduLng) {
        BaiduLng = baiduLng;
    }

    public String getBaiduLat() {
        return BaiduLat;
    }

    public void setBaiduLat(String baiduLat) {
        BaiduLat = baiduLat;
    }

    public String getRecordState() {
        return RecordState;
    }

    public void setRecordState(String recordState) {
        RecordState = recordState;
    }

    public String getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        CreatedBy = createdBy;
    }

    public String getUpdatedBy() {
        return UpdatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        UpdatedBy = updatedBy;
    }

    /**
     * Created and updated times are strings; this class does no date parsing or formatting.
     */
    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }

    public String getUpdatedTime() {
        return UpdatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        UpdatedTime = updatedTime;
    }

    public String getAccountTypeName() {
        return AccountTypeName;
    }

    public void setAccountTypeName(String accountTypeName) {
        AccountTypeName = accountTypeName;
    }

    public String getDataOrgName() {
        return DataOrgName;
    }

    public void setDataOrgName(String dataOrgName) {
        DataOrgName = dataOrgName;
    }

    public String getDataOrgCode() {
        return DataOrgCode;
    }

    public void setDataOrgCode(String dataOrgCode) {
        DataOrgCode = dataOrgCode;
    }

    /**
     * Every field from here through UpdatedTime is left out of writeToParcel; from UserId on, all
     * except isSelect are parcelled.
     */
    private String AlarmPhone;
    private String AlarmUser;
    private String AccountTypeName;
    private String DataOrgName;
    private String DataOrgCode;
    private String RefId;
    private String RoleId;
    private String OrgId;
    private String DataOrgId;
    private String BirthDate;
    private String TitleCode;
    private String UserSequence;
    private String Description;
    private String Icon;
    private String GBID;
    private String Address;
    private String Gis_X;
    private String Gis_Y;
    private String BaiduLng;
    private String BaiduLat;
    private String RecordState;
    private String CreatedBy;
    private String UpdatedBy;
    private String CreatedTime;
    private String UpdatedTime;
    /**
     * UserId is the first value written to and read from the Parcel.
     */
    private String UserId;
    private String UserName;
    private String DisplayName;
    private String AccountType;
    private String Permission;
    private String us;
    private String rs;
    private String RoleName;
    private String OrgName;
    private String OrgCode;
    private String DataOrgTree;
    private String OrgTree;
    private String uid;
    private String Title;
    private String urls;
    private String token;
    /**
     * isSelect starts false and is never parcelled, so every unparcelled copy comes back
     * unselected.
     */
    private boolean isSelect = false;
    private String PhoneNumber;
    /**
     * SipPwd is declared last but written 18th, right after PhoneNumber.
     */
    private String SipPwd;

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getAccountType() {
        return AccountType;
    }

    public void setAccountType(String accountType) {
        AccountType = accountType;
    }

    public String getPermission() {
        return Permission;
    }

    public void setPermission(String permission) {
        Permission = permission;
    }

    public String getUs() {
        return us;
    }

    public void setUs(String us) {
        this.us = us;
    }

    public String getRs() {
        return rs;
    }

    public void setRs(String rs) {
        this.rs = rs;
    }

    public String getRoleName() {
        return RoleName;
    }

    public void setRoleName(String roleName) {
        RoleName = roleName;
    }

    public String getOrgName() {
        return OrgName;
    }

    public void setOrgName(String orgName) {
        OrgName = orgName;
    }

    public String getOrgCode() {
        return OrgCode;
    }

    public void setOrgCode(String orgCode) {
        OrgCode = orgCode;
    }

    public String getDataOrgTree() {
        return DataOrgTree;
    }

    public void setDataOrgTree(String dataOrgTree) {
        DataOrgTree = dataOrgTree;
    }

    public String getOrgTree() {
        return OrgTree;
    }

    public void setOrgTree(String orgTree) {
        OrgTree = orgTree;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    /**
     * Concatenating with an empty string turns a null OrgName into the text null: OrgName "Sales"
     * gives "Sales", and null gives "null". The result is never a null reference.
     */
    public String getTreeDepName() {
        return getOrgName() + "";
    }

    public String getGWId() {
        return GWId;
    }

    /**
     * As with GBID, the parameter shadows the field, hence this.; GWName's setter below does the
     * same.
     */
    public void setGWId(String GWId) {
        this.GWId = GWId;
    }

    public String getGWName() {
        return GWName;
    }

    public void setGWName(String GWName) {
        this.GWName = GWName;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parcelled fields as strings in a fixed order that the private Parcel constructor
     * mirrors; writeString accepts null, and the matching readString returns null. The flags
     * argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Position 1: this list and the constructor's reads must keep the same length and order.
        dest.writeString(UserId);
        dest.writeString(UserName);
        dest.writeString(DisplayName);
        dest.writeString(AccountType);
        dest.writeString(Permission);
        dest.writeString(us);
        dest.writeString(rs);
        dest.writeString(RoleName);
        dest.writeString(OrgName);
        dest.writeString(OrgCode);
        dest.writeString(DataOrgTree);
        dest.writeString(OrgTree);
        dest.writeString(uid);
        dest.writeString(Title);
        dest.writeString(urls);
        dest.writeString(token);
        dest.writeString(PhoneNumber);
        dest.writeString(SipPwd);
        // Jurisdiction block, positions 19 to 25, in the same order as the reads.
        dest.writeString(JurisdictionOrgName);
        dest.writeString(JurisdictionCode);
        dest.writeString(JurisdictionOrgId);
        dest.writeString(JurisdictionResponsible);
        dest.writeString(JurisdictionResponsiblePhone);
        dest.writeString(JurisdictionContacts);
        dest.writeString(JurisdictionContactInformation);
        dest.writeString(Responsible);
        dest.writeString(ResponsiblePhone);
        dest.writeString(Contacts);
        dest.writeString(ContactInformation);
        dest.writeString(PhotoTranUsers);
        dest.writeString(UserDeviceId);
        dest.writeString(DeviceUID);
        dest.writeString(NetworkUID);
        dest.writeString(Phone);
        dest.writeString(AreaCCode);
        dest.writeString(Area);
        dest.writeString(AreaTree);
        dest.writeString(Field1);
        dest.writeString(Field5);
        dest.writeString(ResponsibilityAreaPolice);
        // OrgTypeCode goes after ResponsibilityAreaPolice, not at its declaration position.
        dest.writeString(OrgTypeCode);
        dest.writeString(GWId);
        // GWName closes the Parcel data; adding a new field after it in both methods keeps every
        // earlier position unchanged.
        dest.writeString(GWName);

    }


}
