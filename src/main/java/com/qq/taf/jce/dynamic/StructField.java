/*
 * Holds a struct's member fields in an array kept sorted by tag, so lookup and update can both use
 * binary search. When a tag is new, the entry is inserted into a copied, one-longer array.
 */
package com.qq.taf.jce.dynamic;

import java.util.Arrays;
import java.util.Comparator;

public class StructField extends JceField {

    private JceField[] data;

    /**
     * Orders entries by tag alone, so the search probe only needs the right tag.
     */
    private static final Comparator<JceField> tagComp = new Comparator<JceField>() {
        @Override
        public int compare(JceField o1, JceField o2) {
            return o1.getTag() - o2.getTag();
        }
    };

    /**
     * Returns true when an entry with this tag is replaced and false when v is inserted. For
     * example, with tags 1,3,5 and tag 4, binarySearch gives -3, so i becomes 2 and the new array
     * is 1,3,v,5.
     */
    public boolean setByTag(int tag, JceField v) {
        int i = Arrays.binarySearch(this.data, JceField.createZero(tag),
                tagComp);
        if (i >= 0) {
            this.data[i] = v;
            return true;
        } else {
            i = -i - 1;
            JceField[] newData = new JceField[data.length + 1];
            for (int k = 0; k < i; k++) {
                newData[k] = data[k];
            }
            newData[i] = v;
            for (; i < this.data.length; i++) {
                newData[i + 1] = data[i];
            }
            this.data = newData;
            return false;
        }
    }

    /**
     * data must already be sorted by tag, since both binary searches assume that order.
     */
    StructField(JceField[] data, int tag) {
        super(tag);
        this.data = data;
    }
    
    public JceField[] get() {
        return this.data;
    }

    public JceField getFieldByTag(int tag) {
        int i = Arrays.binarySearch(this.data, JceField.createZero(tag),
                tagComp);
        if (i >= 0) {
            return this.data[i];
        } else {
            // null means there is no member with this tag.
            return null;
        }
    }
}
