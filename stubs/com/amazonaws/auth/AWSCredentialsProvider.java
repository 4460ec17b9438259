// Stand-in for the AWS SDK's credentials provider: the stand-in clients act as the signed-in
// identity of IdentityManager, so no credentials are carried.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
