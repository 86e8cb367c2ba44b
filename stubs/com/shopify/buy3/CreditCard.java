package com.shopify.buy3;

/**
 * Stand-in for the Shopify Buy SDK's credit card and its builder: it only builds the card from the
 * fields given (charging is the backend's work). The card travels as Gson JSON, so these field
 * names are its keys.
 */
public class CreditCard {
    public String number;
    public String firstName;
    public String lastName;
    public String expireMonth;
    public String expireYear;
    public String verificationCode;

    private CreditCard() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final CreditCard card = new CreditCard();

        public Builder number(String number) {
            card.number = number;
            return this;
        }

        public Builder firstName(String firstName) {
            card.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            card.lastName = lastName;
            return this;
        }

        public Builder expireMonth(String month) {
            card.expireMonth = month;
            return this;
        }

        public Builder expireYear(String year) {
            card.expireYear = year;
            return this;
        }

        public Builder verificationCode(String cvv) {
            card.verificationCode = cvv;
            return this;
        }

        public CreditCard build() {
            return card;
        }
    }
}
