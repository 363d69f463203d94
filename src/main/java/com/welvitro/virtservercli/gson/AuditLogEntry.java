/*
 * One audit log record; each field takes the JSON key of the same name.
 */
package com.welvitro.virtservercli.gson;

public class AuditLogEntry {
    public String name;
    public String action;
    public String date;
    public String user;
    public String clientHost;
    public String result;
}
