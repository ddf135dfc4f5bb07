/*
 * Plain holder for one country choice; its fields are public and not checked.
 */
package com.melsavio.account.model;

/**
 * A country a phone number can belong to: its name, ISO code and dialing code (e.g. "44").
 */
public class CountryInfo {
    public String name;
    public String isoCode;
    public String code;
}
