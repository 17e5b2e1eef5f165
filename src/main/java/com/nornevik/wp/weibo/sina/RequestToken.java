/*
 * An OAuth request token that holds the HttpClient it came from. It uses that client to build
 * authorization and authentication URLs and to trade itself plus a verifier for an AccessToken.
 * Equality and hashCode both include the client.
 */
package com.nornevik.wp.weibo.sina;

public class RequestToken extends OAuthToken{
	private static final long serialVersionUID = -8214365845469757952L;
	private HttpClient httpClient;

    /**
     * The only constructor that sets httpClient; OAuthToken parses the token values from the
     * response.
     */
    RequestToken(Response res, HttpClient httpClient) throws WeiboException {
        super(res);
        this.httpClient = httpClient;
    }

    /**
     * Leaves httpClient null, so the URL and access-token methods throw NullPointerException on a
     * token built this way.
     */
    public RequestToken(String token, String tokenSecret) {
        super(token, tokenSecret);
    }

    public String getAuthorizationURL() {
        // Appends "?oauth_token=" and this token to the client's authorization base URL.
        return httpClient.getAuthorizationURL() + "?oauth_token=" + getToken();
    }

    public String getAuthenticationURL() {
        return httpClient.getAuthenticationRL() + "?oauth_token=" + getToken();
    }

    public AccessToken getAccessToken(String oauth_verifier) throws WeiboException {
        return httpClient.getOAuthAccessToken(this, oauth_verifier);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RequestToken that = (RequestToken) o;

        // The client counts toward equality, so two tokens with the same strings but different
        // clients are not equal; hashCode mirrors this.
        if (httpClient != null ? !httpClient.equals(that.httpClient) : that.httpClient != null) return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (httpClient != null ? httpClient.hashCode() : 0);
        return result;
    }
}
