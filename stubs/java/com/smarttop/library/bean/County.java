// Stand-in for com.smarttop.library's County bean, which no registry serves: the code and name the
// address selector hands to OnAddressSelectedListener.
package com.smarttop.library.bean;

public class County {
    public String code;
    public String name;

    public County(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
