package model;

/**
 * The texts and links of the login form.
 */
public class LoginContent {
    private String title;
    private String description;
    private String registerText;
    private String tooltip;
    private String footerPrefix;
    private String footerLink;
    private String helpUrl;
    private String registerUrl;
    private boolean registerVisible;
    private boolean footerVisible;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getRegisterText() {
        return registerText;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getFooterPrefix() {
        return footerPrefix;
    }

    public void setFooterPrefix(String footerPrefix) {
        this.footerPrefix = footerPrefix;
    }

    public String getFooterLink() {
        return footerLink;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public boolean isRegisterVisible() {
        return registerVisible;
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }
}
