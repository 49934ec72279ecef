// Stand-in for com.smarttop.library's Street bean, which no registry serves: the code and name the
// address selector hands to OnAddressSelectedListener.
package com.smarttop.library.bean;

public class Street {
    public String code;
    public String name;

    public Street(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
