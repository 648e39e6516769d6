// Stand-in for the AWS SDK's regions.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
