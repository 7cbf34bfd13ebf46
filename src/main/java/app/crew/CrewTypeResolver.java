/*
 * Decides which crew type an order uses, based on shared singleton state. An active route is
 * turned into a synthetic bus type. An active JaldaTo mode picks a JaldaTo-related type from the
 * crew type repository. Otherwise the repository's current type is used. resolveCrewTypeForOrder
 * takes that choice and maps it through the repository, using resolveCrewType only when the type
 * is JaldaTo and the bundle is ready, and resolveNonSpecialType in every other case.
 */
package app.crew;

import androidx.annotation.Nullable;

import adapter.BaseRecyclerAdapter;

import app.client.ClientInfoRepository;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.CollectionUtils;

import app.settings.CrewTypeRepository;

import java.util.List;

import routes.RouteManager;

import app.melmeza.JaldaToOrderManager;

public abstract class CrewTypeResolver extends BaseRecyclerAdapter {
  /**
   * The route id is cast to int and used as the crew type id, and the result is flagged fake. A
   * null route gives a plain FakeCrewType instead of null.
   */
  public CrewType createCrewTypeFromRoute(Route route) {
    if (route != null) {
      CrewType result = new CrewType();
      result.setCrewTypeId((int) route.getId());
      result.setName(route.getName());
      result.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
      result.setFake(true);

      return result;
    } else {
      return new FakeCrewType();
    }
  }

  /**
   * Checks run in a fixed order: active route, then JaldaTo active and available, then JaldaTo
   * active only, then the current type. If the route is active but getRoute returns null, both
   * JaldaTo branches are skipped and the current type is returned.
   */
  public CrewType resolveCrewType() {
    if (RouteManager.getInstance().isRouteActive()) {
      //запрошена поездка по маршруту
      Route route = RouteManager.getInstance().getRoute();
      if (route != null) {
        return createCrewTypeFromRoute(route);
      }
    } else if (JaldaToOrderManager.getInstance().isActive()
        && JaldaToOrderManager.getInstance().isJaldaToAvailable()) {

      CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
      List types = CrewTypeRepository.getInstance().getRawCrewTypes(true);

      // An already selected JaldaTo type is kept. Otherwise the first raw type is used, and when
      // there are no raw types the repository builds the JaldaTo type for the current client.
      if (currentCrewType != null && currentCrewType.isJaldaTo()) {
        return currentCrewType;
      }

      if (!CollectionUtils.isEmpty(types)) {
        return (CrewType) types.get(0);
      } else {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return CrewTypeRepository.getInstance().getJaldaToType(clientInfo);
      }

    } else if (JaldaToOrderManager.getInstance().isActive()) {
      // JaldaTo is active but not available, so the current type is ignored and the client's
      // JaldaTo type is always returned.
      ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
      return CrewTypeRepository.getInstance().getJaldaToType(clientInfo);
    }

    return CrewTypeRepository.getInstance().getCurrentCrewType();
  }

  @Nullable
  protected CrewType resolveCrewTypeForOrder() {
    boolean isJaldaTo = JaldaToOrderManager.getInstance()
        .isBundleReadyToCreate();

    CrewType crewType = resolveCrewType();

    if (crewType != null) {
      // Both conditions are required. A JaldaTo type whose bundle is not ready to create takes the
      // non-special path, the same as an ordinary type.
      if (crewType.isJaldaTo() && isJaldaTo) {
        return CrewTypeRepository.getInstance().resolveCrewType(crewType);
      } else {
        return CrewTypeRepository.getInstance().resolveNonSpecialType(crewType);
      }

    } else {
      return null;
    }
  }
}
