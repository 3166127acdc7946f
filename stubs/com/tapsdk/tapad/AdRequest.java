/*
 * Stand-in for the ad SDK's request, written for this project (the real SDK is an ad service and
 * is not rebuilt here): it carries the values the controllers set, for TapAdNative to read.
 */
package com.tapsdk.tapad;

public class AdRequest {
    final long spaceId;
    final String rewardName;
    final int rewardAmount;

    private AdRequest(Builder builder) {
        spaceId = builder.spaceId;
        rewardName = builder.rewardName;
        rewardAmount = builder.rewardAmount;
    }

    public static class Builder {
        private long spaceId;
        private String rewardName;
        private int rewardAmount;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        /** The stand-in's splash view always fills its parent, so the size is not kept. */
        public Builder withExpressViewAcceptedSize(int width, int height) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
