package model;

/**
 * A user's sign-in: the CNPJ/CPF login, the password and the OAuth client secret that goes with
 * them. Stored as JSON through CredentialMapper, encrypted.
 */
public class Credentials {
    private static final String DEFAULT_CLIENT_SECRET = "secret";

    private String userId;
    private String password;
    private String clientSecret;

    public Credentials(String userId, String password) {
        this.userId = userId;
        this.password = password;
        this.clientSecret = DEFAULT_CLIENT_SECRET;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
