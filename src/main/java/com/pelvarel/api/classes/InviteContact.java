/*
 * Mutable holder with public fields; which contact field is used depends on type.
 */
package com.pelvarel.api.classes;

/**
 * A contact to invite; type 2 is reached by phone number, others by email.
 */
public class InviteContact {

    public int type;
    public String name;
    public String phoneNumber;
    public String email;
}
