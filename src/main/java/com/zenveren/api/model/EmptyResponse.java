/*
 * Fieldless reply of reportGuestLose and reportHostLose; Gson ignores any keys sent.
 */
package com.zenveren.api.model;

public class EmptyResponse {
    
}
