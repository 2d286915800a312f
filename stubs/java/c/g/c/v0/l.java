// Stand-in for IronSource's placement under its shrunk name: d() = reward amount, e() = reward name.
package c.g.c.v0;

public class l {
    private final String rewardName;
    private final int rewardAmount;

    public l(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public int d() {
        return rewardAmount;
    }

    public String e() {
        return rewardName;
    }
}
