package achievements.models;

public class AchievementItem {
}
