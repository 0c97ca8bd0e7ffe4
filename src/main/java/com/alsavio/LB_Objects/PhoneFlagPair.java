/*
 * Holds a phone string and a flag string, set in the constructor and exposed only through getters.
 */
package com.alsavio.LB_Objects;

public final class PhoneFlagPair {

    private String phone;
    private String flag;

    public PhoneFlagPair(String phone, String flag) {
        this.phone = phone;
        this.flag = flag;
    }

    public final
    String getFlag (){
        return this.flag;
    }

    public final
    String getPhone (){
        return this.phone;
    }
}
