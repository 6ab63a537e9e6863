package com.cydavik.kxusgui.f;

/** The SSH target of a window: host, port, user, password and the name shown for it. */
public class b {

    private final String host;
    private final int port;
    private final String name;
    private String user;
    private String password;

    public b(String host, int port, String user, String name) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.name = name;
    }

    public String c() {
        return host;
    }

    public int d() {
        return port;
    }

    public String f() {
        return user;
    }

    public String g() {
        return password;
    }

    public String o() {
        return name;
    }

    public void b(String user) {
        this.user = user;
    }

    public void c(String password) {
        this.password = password;
    }
}
