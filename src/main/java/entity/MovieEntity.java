package entity;

/**
 * One row of the Room table MovieDbTable: a movie by its hash, the path it was last seen at, the
 * three decisions (null while unknown) and the time it was first handled.
 */
public class MovieEntity {
    public String hash;
    public String activePath;
    public Boolean tempDecision;
    public Boolean finalDecision;
    public Boolean userDecision;
    public long startTime;

    public MovieEntity(String hash, String activePath, Boolean tempDecision, Boolean finalDecision, Boolean userDecision, long startTime) {
        this.hash = hash;
        this.activePath = activePath;
        this.tempDecision = tempDecision;
        this.finalDecision = finalDecision;
        this.userDecision = userDecision;
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "MovieEntity{" + hash + "," + activePath + "," + tempDecision + "," + finalDecision + "," + userDecision + "," + startTime + "}";
    }
}
