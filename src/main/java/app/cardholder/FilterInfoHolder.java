/*
 * Mutable wrapper around one untyped filter object, given at construction and replaceable later;
 * null is accepted.
 */
package app.cardholder;

public class FilterInfoHolder {
    private Object filterInfo;

    public FilterInfoHolder(Object filterInfo) {
        this.filterInfo = filterInfo;
    }

    public Object getFilterInfo() {
        return this.filterInfo;
    }

    public void setFilterInfo(Object object) {
        this.filterInfo = object;
    }
}
