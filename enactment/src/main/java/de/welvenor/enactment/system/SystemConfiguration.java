package de.welvenor.enactment.system;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * A system configuration contains all necessary connection information, such as base URL, credentials and additional
 * properties.
 */
public class SystemConfiguration {
    private final Map<String, String> properties = new HashMap<>();

    private URI baseUri = URI.create("http://127.0.0.1/");
    private String username = "";
    private String password = "";
    private boolean acceptSsl = false;
    private String project = "";

    /**
     * The enactment base {@link URI} for this run.
     *
     * @return the enactment base URI
     */
    public URI getBaseUri() {
        return baseUri;
    }

    /**
     * The password for this run.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * The name of the project for this run.
     *
     * @return the project name
     */
    public String getProject() {
        return project;
    }

    /**
     * Retrieve properties with the given key from the underlying property store for this run.
     *
     * @param key          a property key
     * @param defaultValue the default value, if the property key is not set
     * @return the string representation of the property value
     */
    public String getProperty(final String key, final String defaultValue) {
        return properties.getOrDefault(key, defaultValue);
    }

    /**
     * The username for this run.
     *
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Iff {@code true} accept all SSL certificates: up to missing certificates (trust chain) and invalid host names. Do
     * NOT use in production environments!
     *
     * @return {@code true} to accept all SSL certificates
     */
    public boolean isAcceptSsl() {
        return acceptSsl;
    }

    /**
     * Iff {@code true} accept all SSL certificates: up to missing certificates (trust chain) and invalid host names. Do
     * NOT use in production environments!
     *
     * @param acceptSsl {@code true} to accept all SSL certificates
     */
    public void setAcceptSsl(boolean acceptSsl) {
        this.acceptSsl = acceptSsl;
    }

    /**
     * The enactment base {@link URI} for this run.
     *
     * @param baseUri the enactment base URI
     */
    public void setBaseUri(URI baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * The password for this run.
     *
     * @param password the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The name of the project for this run.
     *
     * @param project the project name
     */
    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Store a property with the given key in the underlying property store for this run.
     *
     * @param key   a property key
     * @param value the string representation of the property value
     */
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * The username for this run.
     *
     * @param username the username
     */
    public void setUsername(String username) {
        this.username = username;
    }
}
