package model;

/**
 * The OAuth token answer. expireTime is the token's lifetime in milliseconds.
 */
public class AuthResponse {
    private String accessToken;
    private String refreshToken;
    private Integer expireTime;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Integer getExpireTime() {
        return expireTime;
    }
}
