from setuptools import setup

setup(
    name='sample-python',
    version='1.0',
    install_requires=[
        'vulnpkg>=1.0',
        'otherpkg==0.3.0',
    ],
)
