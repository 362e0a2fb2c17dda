/*
 * Stand-in for a Tee3 AVD room member (see AVDEngine): the local user, with its audio and video
 * state.
 */
package cn.tee3.avd;

public class User {
    private final String userId;
    private final int level;
    private final UserStatus status = new UserStatus();

    User(String userId, int level) {
        this.userId = userId;
        this.level = level;
    }

    public String getUserId() {
        return userId;
    }

    int getLevel() {
        return level;
    }

    public UserStatus getStatus() {
        return status;
    }
}
