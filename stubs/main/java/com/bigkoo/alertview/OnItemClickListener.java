// Stand-in for the AlertView library's click listener (com.bigkoo:alertview), which no registry here
// serves. Only the member the app implements.
package com.bigkoo.alertview;

public interface OnItemClickListener {

    /** o is the AlertView; position is -1 for the cancel button, else the button's index. */
    void onItemClick(Object o, int position);
}
