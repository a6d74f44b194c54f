/*
 * Receives an error or a response; CydebexApp always leaves the other null.
 */
package org.cydebex.core.api;

public interface IAPIRequestCallback {
    void onAPIResponse(APIError error, APIResponse response);
}
