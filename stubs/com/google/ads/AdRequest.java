// Stand-in for the ad service's request: it carries nothing, since no ad server is reached here.
package com.google.ads;

public class AdRequest {
}
