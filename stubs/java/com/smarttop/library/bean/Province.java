// Stand-in for com.smarttop.library's Province bean, which no registry serves: the code and name the
// address selector hands to OnAddressSelectedListener.
package com.smarttop.library.bean;

public class Province {
    public String code;
    public String name;

    public Province(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
