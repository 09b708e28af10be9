/*
 * Stand-in for Google Play services' App Indexing Action (not served by the registries here).
 */
package com.google.android.gms.appindexing;

public class Action {

    private final String type;
    private final Thing object;

    private Action(String type, Thing object) {
        this.type = type;
        this.object = object;
    }

    @Override
    public String toString() {
        return type + " " + object;
    }

    public static class Builder {
        private final String type;
        private Thing object;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        /**
         * The status argument is ignored in this stub, whereas the library's builder records it on
         * the action.
         */
        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action(type, object);
        }
    }
}
