package model;

/**
 * Why an account is blocked or disabled, with the contacts that help: a title, the text parts
 * (header, subheader, details, note) and a label, a text and a number or address per contact.
 */
public class BlockedUserInfo {
    private String title;
    private String header;
    private String subheader;
    private String details;
    private String note;
    private String phoneLabel;
    private String phoneText;
    private String phoneNumber;
    private String whatsAppLabel;
    private String whatsAppText;
    private String whatsAppNumber;
    private String emailLabel;
    private String emailText;
    private String email;

    public String getTitle() {
        return title;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getSubheader() {
        return subheader;
    }

    public String getDetails() {
        return details;
    }

    public String getNote() {
        return note;
    }

    public String getPhoneLabel() {
        return phoneLabel;
    }

    public String getPhoneText() {
        return phoneText;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWhatsAppLabel() {
        return whatsAppLabel;
    }

    public void setWhatsAppLabel(String whatsAppLabel) {
        this.whatsAppLabel = whatsAppLabel;
    }

    public String getWhatsAppText() {
        return whatsAppText;
    }

    public String getWhatsAppNumber() {
        return whatsAppNumber;
    }

    public String getEmailLabel() {
        return emailLabel;
    }

    public void setEmailLabel(String emailLabel) {
        this.emailLabel = emailLabel;
    }

    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public String getEmail() {
        return email;
    }
}
