package app.di;

import app.di2.AchievementModule;
import com.zenrenix.taxophone.ui.achievement.AchievementActivity;
import dagger.internal.Preconditions;

/**
 * Entry point for the AchievementActivity injector; the only path to a Builder is builder().
 */
public abstract class AchievementComponent implements AchievementActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void inject(AchievementActivity achievementActivity) {
        injectMembers(achievementActivity);
    }

    private static final class AchievementComponentImpl extends AchievementComponent {
        private final AchievementModule module;

        private AchievementComponentImpl(AchievementModule achievementModule) {
            this.module = achievementModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void injectMembers(AchievementActivity achievementActivity) {
            achievementActivity.presenter = module.createAchievementRouter();
            achievementActivity.view = module.createAchievementView();
        }
    }

    public static final class Builder {
        private AchievementModule module;

        private Builder() {
        }

        public Builder achievementModule(AchievementModule achievementModule) {
            this.module = Preconditions.checkNotNull(achievementModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public AchievementComponent build() {
            Preconditions.checkBuilderRequirement(this.module, AchievementModule.class);
            return new AchievementComponentImpl(this.module);
        }
    }
}
