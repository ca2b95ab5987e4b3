/*
 * Pairs one contact id with one room id, with a numeric ocupId that stays null until it is set.
 */
package com.prirera.android.datos;

public class Ocupante {
        private Integer ocupId;
        private String salaId;
        private String contactId;

        public Ocupante() { }

    /**
     * Leaves ocupId null. The caller sets it separately once it is known.
     */
    public Ocupante(String salaId, String contactId) {
            this.salaId = salaId;
            this.contactId = contactId;
        }

        public Integer getOcupId() {
            return ocupId;
        }

        public void setOcupId(Integer ocupId) {
            this.ocupId = ocupId;
        }

        public String getSalaId() {
            return salaId;
        }

        public void setSalaId(String salaId) {
            this.salaId = salaId;
        }

        public String getContactId() {
            return contactId;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }
}
