package model;

public class SelectableNewsItem {
}
