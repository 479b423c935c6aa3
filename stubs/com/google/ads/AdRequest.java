package com.google.ads;

/**
 * Stand-in for the ad network's request, which no registry serves.
 */
public class AdRequest {

}
