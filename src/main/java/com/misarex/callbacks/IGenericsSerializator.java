/*
 * Converts a response string into an instance of the requested class.
 */
package com.misarex.callbacks;

public interface IGenericsSerializator
{
    <T> T transform(String response, Class<T> classOfT);
}
