/*
 * Holds a string Index with getters, setters and two constructors, plus two public text fields;
 * toString prints only Index under the label RecyclerDataBean.
 */
package com.torvavel.canread.Main;

public  class ListDataBean {

    public ListDataBean(String Index) {
        this.Index = Index;
    }

    public ListDataBean() {
    }

    private String Index;

    public String getIndex() {
        return Index;
    }

    public void setIndex(String index) {
        Index = index;
    }

    public String leverText;
    public String versionText;

    @Override
    public String toString() {
        return "RecyclerDataBean{" +
                "Index='" + Index + '\'' +
                '}';
    }

}
