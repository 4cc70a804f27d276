/*
 * Stand-in for Baidu's address of a fix (not served here).
 */
package com.baidu.location;

public class Address {
    public final String address;

    public Address(String address) {
        this.address = address;
    }
}
