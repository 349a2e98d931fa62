// Stand-in for the Facebook SDK 3.x (a sign-in service that can't be reached here): a request's
// response, which carries nothing beyond the callback's own arguments here.
package com.facebook;

public class Response {
}
