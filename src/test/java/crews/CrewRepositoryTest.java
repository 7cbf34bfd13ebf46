/*
 * Runs CrewRepository after AppDriver picks a city: the crews loaded with the flag true and with
 * false are compared, each flagged crew's group id is looked up in CrewTypeRepository, and the
 * first emission of observeCrews for each flag must match the size loadCrews gave.
 */
package crews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import app.settings.CrewTypeRepository;

/** The crews loaded for a special (special-transport) order are those of the special-transport crew types. */
@RunWith(TaxophoneTestRunner.class)
public class CrewRepositoryTest {

    @Test
    public void aSpecialOrderGetsOnlyTheSpecialTransportCrews() {
        AppDriver.chooseCity();
        CrewRepository repository = CrewRepository.getInstance();

        List<CrewInfo> special = repository.loadCrews(true).blockingGet();
        List<CrewInfo> all = repository.loadCrews(false).blockingGet();
        // Without this check the loop below would pass on an empty list.
        assertFalse(special.isEmpty());
        for (CrewInfo crew : special) {
            assertTrue(CrewTypeRepository.getInstance().getCrewTypeById(crew.getCrewGroupId()).isJaldaTo());
        }
        // Strictly larger, so the flag must filter some crews out rather than return the full
        // list.
        assertTrue(all.size() > special.size());
        assertEquals(special.size(), repository.observeCrews(true).blockingFirst().size());
        assertEquals(all.size(), repository.observeCrews(false).blockingFirst().size());
    }
}
