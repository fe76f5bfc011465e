/*
 * Holds the purchase fields for a Google payment, each defaulting to an empty string;
 * requestCreateOrder sends token, money, server, role, sku and description.
 */
package com.belvifen.sdk.entity;

/**
 * google pay docked layer
 */

public class KiyuGooglePayDAO {

    public String token = "";

    public String userId = "";

    public String gameUserId = "";

    public String money = "";

    public String sku = "";

    public String gameServerId = "";

    public String gameRoleId = "";

    public String orderDesc = "";

    /**
     * google order
     */
    public String order = "";

    public String extra = "";


}
