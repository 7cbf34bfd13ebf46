/*
 * Keeps a lazily created shared instance that maps crew types to the requirements switched on for
 * them, and offers filters over requirement lists. updateForCurrentCrew and clearForCurrentCrew
 * key the map by CrewTypeRepository's current crew type, and getRequirements reads it back. The
 * filter methods and findTipsRequirement work only on the lists passed in. Only instance creation
 * is locked; the HashMap itself is unsynchronized.
 */
package app.requirements;

import app.settings.CrewTypeRepository;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrewRequirements {

  /**
   * volatile lets the double-checked lock in getInstance publish a fully constructed object to
   * other threads.
   */
  private static volatile CrewRequirements instance;
  private Map<CrewType, List<Requirement>> requirementsByCrewType;

  public CrewRequirements() {
    requirementsByCrewType = new HashMap<>();
  }

  public static CrewRequirements getInstance() {
    if(instance == null) {
      synchronized(CrewRequirements.class) {
        if(instance == null) instance = new CrewRequirements();
      }
    }
    return instance;
  }

  /**
   * Gets or creates the crew type's list, changes it, then puts it back so a new list gets
   * registered. Adding the same requirement twice stores it twice, and remove drops only the first
   * equal entry.
   */
  private void updateRequirementList(Requirement requirement, boolean on, CrewType crewType) {
    List<Requirement> requirements = requirementsByCrewType.get(crewType);
    if(requirements == null) requirements = new ArrayList();

    if(on) {
      requirements.add(requirement);
    }
    else {
      requirements.remove(requirement);
    }

    requirementsByCrewType.put(crewType, requirements);
  }

  public List<Requirement> filterForFeedback(List<Requirement> sourceRequirements, CrewType crewType) {
    // Null or empty input yields null, not an empty list, unlike filterOrderRequirements.
    if(sourceRequirements == null || sourceRequirements.isEmpty()) return null;

    List<Requirement> result = new ArrayList();
    for(Requirement requirement: sourceRequirements) {
      if(crewType == null) {
        if(requirement != null && requirement.isCanUseForFeedback()
            && !requirement.isTips() && !requirement.isAcceleration()) {
          result.add(new Requirement(requirement));
        }
      } else {
        // Uses the same flag test as the crewType == null branch and also requires the crew type
        // id to appear in the requirement's feedback groups; matches are added as new
        // Requirement(requirement) objects rather than the originals.
        if(requirement != null && requirement.isCanUseForFeedback()
            && !requirement.isTips() && !requirement.isAcceleration()) {
          boolean isContains = requirement.getCrewGroupsForFeedback().contains(crewType.getCrewTypeId());
          if(isContains) result.add(new Requirement(requirement));
        }
      }
    }
    return result;
  }

  public List<Requirement> getRequirements(CrewType crewType) {
    try {
      // Yields null for a crew type that was never updated or cleared; the catch branch returns an
      // empty list instead.
      return requirementsByCrewType.get(crewType);
    }
    catch (NullPointerException e) {
      return new ArrayList<>();
    }
  }

  /**
   * @param sourceRequirements список, который нужно отфильтровать
   * @param orderTaxiGroups список групп машин; если он null или пуст, группы экипажа не учитываются
   * @param crewType тип экипажа, по группам которого фильтруются требования
   * @param isAddPaymentScreen true — отбирать требования-ускорения, false — остальные требования для заказов
   * @return отфильтрованный список доплат/требований, никогда не null
   */

  public List<Requirement> filterOrderRequirements(List<Requirement> sourceRequirements,
                                                   List<Integer> orderTaxiGroups,
                                                   CrewType crewType,
                                                   boolean isAddPaymentScreen) {
    List<Requirement> result = new ArrayList<>();

    if(sourceRequirements == null || sourceRequirements.isEmpty()) return result;

    if((crewType == null) || (orderTaxiGroups == null || orderTaxiGroups.isEmpty())) {
      // Без типа экипажа или групп фильтруем без учёта групп экипажа
      for(Requirement requirement : sourceRequirements) {
        // For example, a requirement that is acceleration, usable in orders, and neither tips nor
        // feedback passes when isAddPaymentScreen is true and fails when it is false.
        if((isAddPaymentScreen && !requirement.isCanUseForFeedback() && !requirement.isTips()
            && requirement.isAcceleration() && requirement.isCanUseInOrders()) ||
            (!isAddPaymentScreen && !requirement.isTips() && !requirement.isCanUseForFeedback()
                && !requirement.isAcceleration() && requirement.isCanUseInOrders())) {
          result.add(requirement);
        }
      }
      return result;
    }

    for(Requirement requirement : sourceRequirements) {
      List<Integer> requirementCrewGroups = requirement.getCrewGroups();
      // Requirements without crew groups are skipped here, though the branch above keeps them.
      if(requirementCrewGroups == null) continue;

      // orderTaxiGroups only chose this branch; matching uses crewType's id, and break stops at
      // the first equal id, so groups [3, 3] with id 3 add the requirement once.
      for(Integer id : requirementCrewGroups) {
        if(crewType.getCrewTypeId().equals(id)) {
          if((isAddPaymentScreen && !requirement.isTips() && !requirement.isCanUseForFeedback()
              && requirement.isAcceleration() && requirement.isCanUseInOrders()) ||
             (!isAddPaymentScreen && !requirement.isTips() && !requirement.isCanUseForFeedback()
              && !requirement.isAcceleration() && requirement.isCanUseInOrders())) {
            result.add(requirement);
          }
          break;
        }
      }

    }
    return result;
  }

  public void updateForCurrentCrew(Requirement requirement, boolean on) {
    updateRequirementList(requirement, on, CrewTypeRepository.getInstance().getCurrentCrewType());
  }

  // возвращает доплату на чай
  public Requirement findTipsRequirement(List<Requirement> requirements, CrewType crewType) {
    // crewType only gates the search; the first non-null tips requirement in list order is
    // returned.
    if((requirements != null && !requirements.isEmpty()) && crewType != null) {
      for(Requirement requirement : requirements) {
        if(requirement != null && requirement.isTips()) {
          return requirement;
        }
      }
    }
    return null;
  }

  public void clearAll() {
    // Keys stay with empty lists, so getRequirements then returns empty rather than null;
    // replacing an existing key's value during keySet iteration is not a structural change.
    for(CrewType crewType : requirementsByCrewType.keySet()) {
      requirementsByCrewType.put(crewType, new ArrayList<>());
    }
  }

  public void clearForCurrentCrew() {
    // Adds the current crew type as a key if it is absent.
    CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
    requirementsByCrewType.put(currentCrewType, new ArrayList<>());
  }

}
