/*
 * Holds an employee's profile as an ORMLite row. It is filled from server JSON in parseJson and
 * turned back into POST parameters in toPostParamsList. Phones are a foreign collection of Phone
 * rows. The chief, subordinate and coordinator links are plain lists that EmployeeDaoHelper stores
 * in their own table. password and newPhoto have no @DatabaseField, so they live only in memory
 * and go out only on create or edit requests.
 */
package ru.ixrerel.model;

import android.util.Base64;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/** Сотрудник */
@DatabaseTable(tableName = Employee.TABLE_NAME)
public class Employee extends BaseIdNameModel {
    /**
     * EmployeeDaoHelper filters and sorts by these column constants: login lookup, positions,
     * departments, and working staff through fireDay being null.
     */
    public static final String TABLE_NAME = "employee";
    public static final String COLUMN_LOGIN = "login";
    public static final String COLUMN_POSITION_NAME = "positionName";
    public static final String COLUMN_DEPARTMENT_ID = "departmentId";
    public static final String COLUMN_DEPARTMENT_NAME = "departmentName";
    /** Уволенные сотрудники - те, у кого задан день увольнения. */
    public static final String COLUMN_FIRE_DAY = "fireDay";

    @DatabaseField(columnName = COLUMN_LOGIN)
    private String login;
    /** Отправляется при создании и редактировании, но не хранится. */
    private String password;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String middleName;
    @DatabaseField
    private String lastName;
    @DatabaseField(columnName = COLUMN_POSITION_NAME)
    private String positionName;
    @DatabaseField
    private String email;
    @DatabaseField
    private String icq;
    @DatabaseField
    private String skype;
    @DatabaseField
    private String jabber;
    @DatabaseField
    private String avatar;
    @DatabaseField
    private String photo;
    /**
     * getDistinctDepartments skips ids not above 0, so such an employee counts as having no
     * department there.
     */
    @DatabaseField(columnName = COLUMN_DEPARTMENT_ID)
    private int departmentId;
    @DatabaseField(columnName = COLUMN_DEPARTMENT_NAME)
    private String departmentName;
    @DatabaseField
    private String statusName;
    @DatabaseField
    private String gender;
    @DatabaseField
    private Date birthday;
    @DatabaseField
    private boolean hideMyBirthday;
    /**
     * Comes from the server only. toPostParamsList never sends it, nor photo, avatar,
     * departmentName, fireDay or timeCreated.
     */
    @DatabaseField
    private int age;
    @DatabaseField
    private String aboutMe;
    @DatabaseField
    private String behaviour;
    @DatabaseField
    private String inn;
    @DatabaseField
    private String passportData;
    @DatabaseField
    private Date appearanceDay;
    @DatabaseField(columnName = COLUMN_FIRE_DAY)
    private Date fireDay;
    @DatabaseField
    private Date timeCreated;
    @DatabaseField
    private String cityName;
    @DatabaseField
    private String street;
    @DatabaseField
    private String house;

    /** Имя в нижнем регистре, для поиска. */
    @DatabaseField(columnName = COLUMN_SEARCHABLE_TEXT)
    private String searchableText;

    /**
     * Starts as an empty list, so iteration works on an employee built by hand before any parse.
     */
    @ForeignCollectionField
    private Collection<Phone> phones = new ArrayList<Phone>();

    /** Руководители, подчиненные и координаторы; хранятся отдельно, см. EmployeeDaoHelper. */
    private List<EmployeeEmployeeLink> employeeLinks = new ArrayList<EmployeeEmployeeLink>();

    /** Новое фото, отправляется только если выбрано. */
    private byte[] newPhoto;

    /**
     * The no-argument constructor lets ORMLite and ReflectionHelper.create build instances.
     */
    public Employee() {
    }

    /**
     * Builds a stub that holds only an id, enough for a foreign field that stores just the id.
     */
    public Employee(int id) {
        setId(id);
    }

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public void setPassword(String password) { this.password = password; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getPositionName() { return positionName; }
    public void setPositionName(String positionName) { this.positionName = positionName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getIcq() { return icq; }
    public void setIcq(String icq) { this.icq = icq; }
    public String getSkype() { return skype; }
    public void setSkype(String skype) { this.skype = skype; }
    public String getJabber() { return jabber; }
    public void setJabber(String jabber) { this.jabber = jabber; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getPhoto() { return photo; }
    public int getDepartmentId() { return departmentId; }
    public void setDepartmentId(int departmentId) { this.departmentId = departmentId; }
    public String getDepartmentName() { return departmentName; }
    public String getStatusName() { return statusName; }
    public void setStatusName(String statusName) { this.statusName = statusName; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public Date getBirthday() { return birthday; }
    public void setBirthday(Date birthday) { this.birthday = birthday; }
    public boolean isHideMyBirthday() { return hideMyBirthday; }
    public void setHideMyBirthday(boolean hideMyBirthday) { this.hideMyBirthday = hideMyBirthday; }
    public int getAge() { return age; }
    public String getAboutMe() { return aboutMe; }
    public void setAboutMe(String aboutMe) { this.aboutMe = aboutMe; }
    public String getBehaviour() { return behaviour; }
    public void setBehaviour(String behaviour) { this.behaviour = behaviour; }
    public String getInn() { return inn; }
    public void setInn(String inn) { this.inn = inn; }
    public String getPassportData() { return passportData; }
    public void setPassportData(String passportData) { this.passportData = passportData; }
    public Date getAppearanceDay() { return appearanceDay; }
    public void setAppearanceDay(Date appearanceDay) { this.appearanceDay = appearanceDay; }
    public Date getFireDay() { return fireDay; }
    public Date getTimeCreated() { return timeCreated; }
    public String getCityName() { return cityName; }
    public void setCityName(String cityName) { this.cityName = cityName; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getHouse() { return house; }
    public void setHouse(String house) { this.house = house; }
    public Collection<Phone> getPhones() { return phones; }
    public void setPhones(Collection<Phone> phones) { this.phones = phones; }
    public List<EmployeeEmployeeLink> getEmployeeLinks() { return employeeLinks; }
    public void setNewPhoto(byte[] newPhoto) { this.newPhoto = newPhoto; }

    /**
     * The first number of this type, or null when the employee has none.
     */
    public String getPhoneByType(PhoneType type) {
        // Compares type.toString() with the stored type string. A Phone made with the same
        // PhoneType therefore matches, and the first match wins.
        if (phones != null) {
            for (Phone phone : phones) {
                if (type.toString().equals(phone.getPhoneType())) {
                    return phone.getPhone();
                }
            }
        }
        return null;
    }

    @Override
    public void parseJson(JsonNode json) throws ParseException {
        // The superclass fills id and name first; searchableText below depends on the name.
        super.parseJson(json);
        login = getString(json, "Login");
        firstName = getString(json, "FirstName");
        middleName = getString(json, "MiddleName");
        lastName = getString(json, "LastName");
        positionName = getString(json, "Position");
        email = getString(json, "Email");
        icq = getString(json, "Icq");
        skype = getString(json, "Skype");
        jabber = getString(json, "Jabber");
        // Missing pictures stay null, so that no empty URL is loaded.
        avatar = hasKey(json, "Avatar") ? getString(json, "Avatar") : null;
        photo = hasKey(json, "Photo") ? getString(json, "Photo") : null;
        // The nested department is split into two flat columns. Distinct department lists can then
        // be read from this table alone.
        BaseIdNameModel department = getBaseIdNameModel(json, "Department");
        departmentId = getModelId(department);
        departmentName = getModelName(department);
        statusName = getString(json, "Status");
        gender = getString(json, "Gender");
        birthday = getDate(json, "Birthday");
        hideMyBirthday = getBool(json, "HideMyBirthday");
        age = getInt(json, "Age");
        aboutMe = getString(json, "AboutMe");
        behaviour = getString(json, "Behaviour");
        inn = getString(json, "Inn");
        passportData = getString(json, "PassportData");
        appearanceDay = getDate(json, "AppearanceDay");
        fireDay = getDate(json, "FireDay");
        timeCreated = getDate(json, "TimeCreated");
        cityName = getString(json, "City");
        street = getString(json, "Street");
        house = getString(json, "House");
        // Set after super.parseJson, because it is the name just parsed, lowercased.
        searchableText = getName().toLowerCase();

        // Fresh lists on every parse, so parsing the same employee twice leaves no duplicate
        // phones or links.
        phones = new ArrayList<Phone>();
        if (hasKey(json, "Phones")) {
            for (JsonNode node : json.get("Phones")) {
                Phone phone = new Phone();
                phone.parseJson(node);
                // Points each phone back to this employee, so its employee_id column gets this id
                // when stored.
                phone.setEmployee(this);
                phones.add(phone);
            }
        }
        employeeLinks = new ArrayList<EmployeeEmployeeLink>();
        // Each server array becomes links of one type, all with this employee as parent.
        addLinks(json, "Chiefs", EmployeeEmployeeLink.LINK_CHIEF);
        addLinks(json, "Subordinates", EmployeeEmployeeLink.LINK_SUBORDINATE);
        addLinks(json, "Coordinators", EmployeeEmployeeLink.LINK_COORDINATOR);
    }

    /**
     * A missing key adds nothing. Each array element gives one link whose target is a stub
     * employee that holds only the element's id.
     */
    private void addLinks(JsonNode json, String key, String linkType) {
        if (hasKey(json, key)) {
            for (JsonNode node : json.get(key)) {
                EmployeeEmployeeLink link = new EmployeeEmployeeLink();
                link.setParentEmployee(this);
                link.setEmployee(new Employee(getInt(node, JSON_ID)));
                link.setLinkType(linkType);
                employeeLinks.add(link);
            }
        }
    }

    @Override
    public ParamsList toPostParamsList(boolean withId) {
        ParamsList params = super.toPostParamsList(withId);
        addModelValue(params, "Login", login);
        addModelValue(params, "Password", password);
        addModelValue(params, "FirstName", firstName);
        addModelValue(params, "MiddleName", middleName);
        addModelValue(params, "LastName", lastName);
        addModelValue(params, "Position", positionName);
        addModelValue(params, "Email", email);
        addModelValue(params, "Icq", icq);
        addModelValue(params, "Skype", skype);
        addModelValue(params, "Jabber", jabber);
        addModelValue(params, "Department", departmentId);
        addModelValue(params, "Status", statusName);
        addModelValue(params, "Gender", gender);
        addModelValue(params, "Birthday", birthday);
        addModelValue(params, "HideMyBirthday", hideMyBirthday);
        addModelValue(params, "AboutMe", aboutMe);
        addModelValue(params, "Behaviour", behaviour);
        addModelValue(params, "Inn", inn);
        addModelValue(params, "PassportData", passportData);
        addModelValue(params, "AppearanceDay", appearanceDay);
        addModelValue(params, "City", cityName);
        addModelValue(params, "Street", street);
        addModelValue(params, "House", house);
        // Phones go out as indexed entries. Two phones give Model[Phones][0][Type],
        // Model[Phones][0][Number], then the same keys with index 1. The stored type string is
        // turned back into a PhoneType and sent as its code.
        int i = 0;
        for (Phone phone : phones) {
            PhoneType type = PhoneType.fromString(phone.getPhoneType());
            params.add(String.format("Model[Phones][%d][Type]", i), PhoneType.getPhoneTypeCode(type));
            params.add(String.format("Model[Phones][%d][Number]", i), phone.getPhone());
            i++;
        }
        // The photo is sent only after setNewPhoto. NO_WRAP gives one Base64 line with no line
        // breaks inside the parameter.
        if (newPhoto != null) {
            addModelValue(params, "Photo", Base64.encodeToString(newPhoto, Base64.NO_WRAP));
        }
        return params;
    }
}
