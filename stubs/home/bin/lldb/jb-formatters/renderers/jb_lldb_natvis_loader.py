# Stand-in for the maker's natvis loader: reads a natvis file into (type name, first DisplayString) pairs.
import xml.etree.ElementTree as ElementTree


def local(tag):
    return tag.rsplit('}', 1)[-1]


def natvis_loader(path):
    root = ElementTree.parse(path).getroot()
    if local(root.tag) != 'AutoVisualizer':
        raise ValueError('the root element is <%s>, not <AutoVisualizer>' % local(root.tag))
    types = []
    for element in root:
        if local(element.tag) == 'Type':
            display = next((child.text or '' for child in element if local(child.tag) == 'DisplayString'), None)
            if display is not None:
                types.append((element.get('Name'), display))
    return types
