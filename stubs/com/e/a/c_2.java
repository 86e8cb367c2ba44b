package com.e.a;

/**
 * Stand-in for the payment SDK's credit card and its builder: it only builds the card from the
 * fields given (charging is the backend's work). The card travels as Gson JSON, so these field
 * names are its keys.
 */
public class c_2 {
    public String number;
    public String firstName;
    public String lastName;
    public String month;
    public String year;
    public String cvv;

    private c_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private final c_2 card = new c_2();

        /** Card number. */
        public Builder a(String number) {
            card.number = number;
            return this;
        }

        /** First name. */
        public Builder b(String firstName) {
            card.firstName = firstName;
            return this;
        }

        /** Last name. */
        public Builder c(String lastName) {
            card.lastName = lastName;
            return this;
        }

        /** Expiry month. */
        public Builder d(String month) {
            card.month = month;
            return this;
        }

        /** Expiry year. */
        public Builder e(String year) {
            card.year = year;
            return this;
        }

        /** Verification value (CVV). */
        public Builder f(String cvv) {
            card.cvv = cvv;
            return this;
        }

        public c_2 a() {
            return card;
        }
    }
}
