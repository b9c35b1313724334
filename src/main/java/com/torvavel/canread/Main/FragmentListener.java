/*
 * Declares one callback that passes a ReadModel together with a selected list position.
 */
package com.torvavel.canread.Main;

import com.torvavel.canread.Main.Model.ReadModel;

public interface FragmentListener {
    void dosomething(ReadModel readModel, int selectPosition);
}
