/*
 * Names the two product types, each holding the lowercase string sent in purchase queries.
 */
package billing.reflect;

    public enum ProductType {
        INAPP("inapp"),
        SUBS("subs");

        public final String value;

        ProductType(String value) {
            this.value = value;
        }
    }
