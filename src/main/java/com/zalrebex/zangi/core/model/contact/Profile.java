package com.zalrebex.zangi.core.model.contact;

/**
 * A user's profile as the service reports it: names, the image name on the server, and the sync
 * state ProfileManager keeps for it (0 fetch, 1 download the image, 3 upload it, 4 and 6 send the
 * edit again, and so on). ProfileStore keeps one per number.
 */
public class Profile {
    private String number;
    private String firstName;
    private String lastName;
    private String img;
    private int state;
    private Long contExtId;

    public Profile() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The ext id of the contact holding this number, or null when none is known.
     */
    public Long getContExtId() {
        return contExtId;
    }

    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
    }
}
