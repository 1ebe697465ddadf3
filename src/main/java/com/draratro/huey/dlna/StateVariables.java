/*
 * Holds a list of StateVar entries that starts empty; the copy constructor deep-copies each entry,
 * and free drops the array, after which getVariables returns null.
 */
package com.draratro.huey.dlna;

class StateVariables {
    private StateVar[] mVariables;

    StateVariables() {
        mVariables = new StateVar[0];
    }

    // Copy constructor.
    StateVariables(StateVariables sv) {
        int count = sv.mVariables.length;
        mVariables = new StateVar[count];
        for (int i = 0; i < count; i++) {
            mVariables[i] = new StateVar(sv.mVariables[i]);
        }
    }

    void free() {
        mVariables = null;
    }

    StateVar[] getVariables() {
        return mVariables;
    }
}
