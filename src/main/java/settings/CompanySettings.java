package settings;

/**
 * The settings object of the taxi company data (TaxiCompanyRepository.getSettings). It is made once
 * by the company cache and handed out as it is; no caller reads anything from it yet.
 */
public class CompanySettings {
}
