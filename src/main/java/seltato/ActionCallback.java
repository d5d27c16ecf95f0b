package seltato;

@FunctionalInterface
public interface ActionCallback  {
}
