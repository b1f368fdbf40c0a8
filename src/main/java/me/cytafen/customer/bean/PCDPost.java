/*
 * Marks a type that can supply a display name through getName.
 */
package me.cytafen.customer.bean;

public interface PCDPost {
    String getName();
}
