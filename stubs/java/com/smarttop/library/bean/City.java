// Stand-in for com.smarttop.library's City bean, which no registry serves: the code and name the
// address selector hands to OnAddressSelectedListener.
package com.smarttop.library.bean;

public class City {
    public String code;
    public String name;

    public City(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
