/*
 * Empty marker class; an instance carries no data beyond its type.
 */
package com.mitador.spectre.events;

public class UserLoginComplete {
}
