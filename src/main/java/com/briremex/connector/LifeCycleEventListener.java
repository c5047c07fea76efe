/*
 * Declares an empty marker listener type that extends the standard EventListener interface.
 */
package com.briremex.connector;

import java.util.EventListener;

public interface LifeCycleEventListener extends EventListener
{

}
