package familymodels;

public class PaymentSelection {
}
